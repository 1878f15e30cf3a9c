/*
 * Loads product definitions from JSON files in the conf folder under the application path and
 * binds each one to a native library from the mod folder. It keeps them in a map keyed by product
 * code. Both constructors work out the two folders and run the load at once, so the repository is
 * filled when construction returns. A file that fails to parse or link is logged and left out, and
 * callers then look products up by code.
 */
package com.syvabex.RPVMS;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.syvabex.RPVMS.jna.Product;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Platform;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Getter
public class ProductLibRepository {
	private static final Logger logger = LogManager.getLogger(ProductLibRepository.class);
	private Gson gson;
	private final String 		configPath;
	private final String 		libraryPath;
	/**
	 * Keyed by the code read from inside each JSON file, not by the file name, so a second file
	 * with the same code replaces whichever was stored first.
	 */
	private final Map<String, Product> products;
	/**
	 * Counts successful loads in this instance and only numbers the debug lines; it is never
	 * lowered when an entry is replaced, so it can exceed the map size when codes repeat.
	 */
	private int productCount;
	
	public ProductLibRepository(String appPath, String productCd) {
		this.gson = new GsonBuilder().create();
		this.productCount = 0;
		// For appPath /opt/rpvm on Linux this gives /opt/rpvm/conf, and libraryPath below gives
		// /opt/rpvm/mod.
		this.configPath = new StringBuffer("").append(appPath).append(System.getProperty("file.separator")).append("conf").toString();
		this.libraryPath = new StringBuffer("").append(appPath).append(System.getProperty("file.separator")).append("mod").toString();
		this.products = new HashMap<String, Product>();
		this.loadProductLibrary(productCd);
	}
	
	public ProductLibRepository(String appPath) {
		this.gson = new GsonBuilder().create();
		this.productCount = 0;
		this.configPath = new StringBuffer("").append(appPath).append(System.getProperty("file.separator")).append("conf").toString();
		this.libraryPath = new StringBuffer("").append(appPath).append(System.getProperty("file.separator")).append("mod").toString();
		this.products = new HashMap<String, Product>();
		// Null loads every JSON file in the conf folder.
		this.loadProductLibrary(null);
	}
	
	public Product getProduct(String productCode) {
		logger.debug("LOAD[{}] FIND PRODUCT CODE [{}]", this.products.size(), productCode);
		// The lookup key is trimmed, so " CST " finds an entry stored as CST; an unknown code
		// returns null.
		if(this.products.containsKey(productCode.trim())) return this.products.get(productCode.trim());
		else return null;
	}
	
	public void clearProduct(Product product) {
		product.clear();
	}
	
	private void loadProductLibrary(String productCd) 
	{
		try {
			logger.debug("START LOADING PRODUCT LIBRARY");
			logger.debug("CONFIG FOLDER\t: {}", this.configPath);
			logger.debug("MODULE FOLDER\t: {}", this.libraryPath);
			if(productCd != null)logger.debug("LOAD PROD_CD  : {}", productCd);
			String glob = "*.json";
			// A null or empty code gives *.json, which matches all files; code CST gives CST.json,
			// which matches at most one file.
			if(productCd != null && productCd.length() > 0) glob = productCd + ".json";
			DirectoryStream<Path> ds = Files.newDirectoryStream(Paths.get(this.configPath), glob);
			
			for(Path path: ds) {
				String fileName = path.getFileName().toString();
				String filePath = path.getParent().toString();
				// Each file is handled in its own try so one bad file is logged and skipped
				// without stopping the rest; the reader is closed either way.
				try (Reader reader = new FileReader(filePath + System.getProperty("file.separator") + fileName)) {
					Product product  = 	this.gson.fromJson(reader, Product.class);
					product.getResults().setMeasurementIndex();
					// The product name picks the library: name abc gives <libraryPath>/abc.so on
					// Linux and abc.dll on Windows.
					String soFile = this.libraryPath + "/" + product.getName() + (Platform.isWindows() ? ".dll" : ".so");
					// The library is linked before the put, so a product whose library cannot be
					// loaded is never stored.
					product.setINSTANCE(NativeLibrary.getInstance(soFile));
					products.put(product.getProduct(), product);
					logger.debug("({}) {} - {}", ++productCount, product.getProduct(), product.getName());
				}catch(JsonSyntaxException e) {
					logger.error("'{}' Failed to load json file.", fileName);
					logger.error(e.getMessage());
				}catch(UnsatisfiedLinkError e) {
					logger.error("'{}' Failed to load so(dll) file.", fileName);
					logger.error(e.getMessage());
				}catch(Exception e) {
					logger.error("'{}' Failed to load file.", fileName);
					logger.error(e.getMessage());
				}
				
			}			
			ds.close();

		}catch(FileNotFoundException e) {
			e.printStackTrace();
		}catch(IOException e) {
			e.printStackTrace();
		}

		logger.info("PRODUCT LIBRARY LOADIND COMPLETE[{}]", this.products.size());
	}
}
