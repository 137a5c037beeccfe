/*
 * Declares an unchecked exception with no message or extra fields, visible only inside this
 * package.
 */
package pl.dormezo.mpp.mp.search.global.job;

class EntryLimitExceededException extends RuntimeException {

}
