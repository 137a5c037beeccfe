/*
 * Writes the bundle definition of a given profile into a byte buffer as pretty-printed UTF-8 text,
 * taking the definition from the sandbox loader given at construction.
 */
package pl.dormezo.mpp.ui.context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.springframework.util.StreamUtils;

import io.oblevik.persistence.config.DefinitionPrinter;
import io.oblevik.persistence.model.def.BundleDef;
import io.oblevik.persistence.sandbox.GmoSandboxLoader;

public class GmoBundleDefExporter {
	
	private final GmoSandboxLoader service;
	
	public void export(ByteArrayOutputStream out,String profile) throws IOException{
		BundleDef def = service.getDefinition(profile, true, true);
		DefinitionPrinter printer = DefinitionPrinter.prettyPrinter(def);
		String print = printer.print();
		// The text is encoded as UTF-8 and appended to whatever the buffer already holds, since
		// the buffer is not reset here.
		StreamUtils.copy(print, StandardCharsets.UTF_8, out);
	}

    public GmoBundleDefExporter(GmoSandboxLoader service){
        this.service=service;
    }
}
