/*
 * Builds a throwaway home with conf and mod folders holding the project's CST.json and CST.so plus
 * a truncated BAD.json, and checks that the repository loads only the valid library.
 */
package com.syvabex.RPVMS;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ProductLibRepositoryTest {

	@Test
	public void malformedFileIsSkippedAndCodesAreTrimmed(@TempDir Path home) throws Exception {
		Files.createDirectories(home.resolve("conf"));
		Files.createDirectories(home.resolve("mod"));
		Files.copy(Paths.get("conf", "CST.json"), home.resolve("conf").resolve("CST.json"));
		Files.copy(Paths.get("mod", "CST.so"), home.resolve("mod").resolve("CST.so"));
		Files.writeString(home.resolve("conf").resolve("BAD.json"), "{ \"name\": ");

		ProductLibRepository repository = new ProductLibRepository(home.toString());
		assertEquals(1, repository.getProducts().size());
		// Lookup trims the code, and products are found by their own code (CST_REL), not by the
		// library name.
		assertEquals("CST", repository.getProduct(" CST_REL ").getName());
		assertNull(repository.getProduct("CST"));
	}
}
