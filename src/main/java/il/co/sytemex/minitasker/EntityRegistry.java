package il.co.sytemex.minitasker;

import java.util.Map;

/**
 * Maps of entity type-strings to the condition and action classes.
 */
public final class EntityRegistry {
    /**
     * Raw maps from type string to class, each filled once when this class loads.
     */
    public static final Map conditionClasses = new ConditionClassMap();
    public static final Map actionClasses = new ActionClassMap();
}
