/*
 * Holds a fixed, read-only catalogue of seven workflow descriptors keyed by id and built once in
 * the constructor. list returns the descriptors in insertion order, and require looks one up by id
 * or fails with a not-found error.
 */
package qualevex.mllink.ai.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import qualevex.mllink.ai.common.ApiException;
import qualevex.mllink.ai.common.ExceptionCode;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/**
 * ローカルでワークフローを管理する。
 */
@Component
public class WorkflowManager {

    private final Map<String, WorkflowDescriptor> workflows;

    public WorkflowManager() {
        Map<String, WorkflowDescriptor> map = new LinkedHashMap<>();
        map.put("studio", new WorkflowDescriptor("studio", "Studio"));
        map.put("kitchen", new WorkflowDescriptor("kitchen", "Kitchen"));
        map.put("living-room", new WorkflowDescriptor("living-room", "Living Room"));
        map.put("marble", new WorkflowDescriptor("marble", "Marble"));
        map.put("outdoor", new WorkflowDescriptor("outdoor", "Outdoor"));
        map.put("transparent", new WorkflowDescriptor("transparent", "Transparent"));
        map.put("white", new WorkflowDescriptor("white", "White"));
        // The map is not changed after this point, so every call to list and require sees the same
        // seven entries.
        this.workflows = Collections.unmodifiableMap(map);
    }

    public List<WorkflowDescriptor> list() {
        // Each call returns a new list, so callers can change it without touching the catalogue;
        // the descriptor objects themselves are shared.
        return new ArrayList<>(workflows.values());
    }

    public WorkflowDescriptor require(String id) {
        WorkflowDescriptor d = workflows.get(id);
        // An unknown id, including null, ends here and is reported as 404 with WORKFLOW_NOT_FOUND.
        if (d == null) {
            throw new ApiException(ExceptionCode.WORKFLOW_NOT_FOUND,
                    "Workflow not found: " + id,
                    HttpStatus.NOT_FOUND);
        }
        return d;
    }
}
