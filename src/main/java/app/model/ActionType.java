/*
 * Immutable pair of a non-null action string and an optional value of any type, serializable and
 * compared by both parts.
 */
package app.model;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class ActionType<T> implements Serializable {
    private final String action;
    private final T value;

    public ActionType(String action, T value) {
        Intrinsics.checkParameterIsNotNull(action, "action");
        this.action = action;
        this.value = value;
    }

    public final String getAction() {
        return this.action;
    }

    public final T getValue() {
        return this.value;
    }

    /**
     * Combines the action hash times 31 plus the value hash, with a null value adding 0, so equal
     * objects get equal hashes.
     */
    public int hashCode() {
        String action = this.action;
        int valueHash = 0;
        int result = (action != null ? action.hashCode() : 0) * 31;
        T value = this.value;
        if (value != null) {
            valueHash = value.hashCode();
        }
        return result + valueHash;
    }

    public String toString() {
        return "ActionType(action=" + this.action + ", value=" + this.value + ")";
    }

    /**
     * The same instance is equal at once; otherwise another ActionType matches when both action
     * and value are equal, and nulls compare equal to nulls.
     */
    public boolean equals(Object obj) {
        if (this != obj) {
            if ((obj instanceof ActionType) && Intrinsics.areEqual(this.action, ((ActionType) obj).action) && Intrinsics.areEqual(this.value, ((ActionType) obj).value)) {
                return true;
            }
            return false;
        }
        return true;
    }
}
