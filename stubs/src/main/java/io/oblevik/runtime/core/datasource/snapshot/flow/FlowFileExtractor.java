// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.core.datasource.snapshot.flow;

import io.oblevik.runtime.core.datasource.snapshot.function.FunctionFileExtractor;

/** Flow files share the function file layout: attribute header, then body. */
public class FlowFileExtractor extends FunctionFileExtractor {
}
