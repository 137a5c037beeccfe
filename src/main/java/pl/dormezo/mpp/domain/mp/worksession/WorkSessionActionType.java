/*
 * Lists two work session action kinds: deleting a domain type, or deleting a domain type
 * collection.
 */
package pl.dormezo.mpp.domain.mp.worksession;

public enum WorkSessionActionType {
    DELETE_DOMAIN_TYPE, DELETE_DOMAIN_TYPE_COLLECTION
}
