/*
 * Puts the workflow entries under an items key in the JSON. The controller test expects seven of
 * them.
 */
package qualevex.mllink.ai.dto.response;

import java.util.List;

public class WorkflowListResponse
{
    private final List<WorkflowItemResponse> items;

    public WorkflowListResponse(List<WorkflowItemResponse> items)
    {
        this.items = items;
    }

    public List<WorkflowItemResponse> getItems()
    {
        return items;
    }
}
