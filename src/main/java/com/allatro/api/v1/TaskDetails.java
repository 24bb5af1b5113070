package com.allatro.api.v1;

/**
 * A server task (asynchronous check-in or check-out) as a JSON:API resource.
 */
public class TaskDetails extends Document<TaskDetails.Data> {
    /** The task resource: its id, to poll with, and its status. */
    public static class Data extends ResourceObject<Task> {
    }
}
