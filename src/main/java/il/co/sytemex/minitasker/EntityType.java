package il.co.sytemex.minitasker;

/**
 * Enum definition for entity types.
 */
public enum EntityType {
	/**
	 * ENTITY_BASE and ENTITY_TASK fall to the default branch in DbEntity.setId and keep their
	 * rowId.
	 */
	ENTITY_BASE, ENTITY_CONDITION, ENTITY_ACTION, ENTITY_TASK
}
