package app.plans;

/**
 * Implemented by the activity that hosts the plan screens; the plan fragments and dialogs take it
 * from the activity they attach to.
 */
public interface PlanListener {
}
