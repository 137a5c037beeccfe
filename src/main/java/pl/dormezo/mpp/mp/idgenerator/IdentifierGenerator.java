/*
 * Supplies the next int identifier on each call to getNextId.
 */
package pl.dormezo.mpp.mp.idgenerator;

@FunctionalInterface
public interface IdentifierGenerator {

    int getNextId();
}
