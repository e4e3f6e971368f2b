/*
 * Immutable id and display name of one workflow definition, for example studio and Studio.
 */
package qualevex.mllink.ai.workflow;

public class WorkflowDescriptor
{
    private final String id;
    private final String name;

    public WorkflowDescriptor(String id, String name)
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
