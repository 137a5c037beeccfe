/*
 * Fetches the next value of a named database sequence as an int.
 */
package pl.dormezo.mpp.mp.idgenerator;

@FunctionalInterface
public interface IdentifierDao {

    int getUniqueId(String sequenceName);
}
