/*
 * Immutable id and display name of one workflow as sent to clients, for example id studio with
 * name Studio.
 */
package qualevex.mllink.ai.dto.response;

public class WorkflowItemResponse
{
    private final String id;
    private final String name;

    public WorkflowItemResponse(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }
}
