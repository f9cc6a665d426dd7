/*
 * Stand-in for the host platform's EntityTracer: opens a trace span of a type and name.
 */
package kd.bos.dataentity.trace;

public class EntityTracer {

    public static EntityTraceSpan create(String type, String name) {
        return new EntityTraceSpan(type + "." + name);
    }
}
