/*
 * Runs as a child process that talks to its parent over standard input and output. start
 * configures logging, loads every product, launches a ProcessAnal worker thread and a
 * ProcessChecker thread, prints a ready line and then reads commands line by line. Control
 * commands are handled on the reading thread, and every other line is passed to the worker through
 * setInputData. Replies go out through the synchronized send. evalue is a separate single-shot
 * path that evaluates one input against the product code given to the constructor.
 */
package com.syvabex.RPVMS;

import com.syvabex.RPVMS.jna.Product;
import com.sun.jna.Platform;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import lombok.Getter;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

@Getter
public class RpvmRunProcess 
{ 
	/**
	 * Static and null until createLoggerConfigure has run in start or evalue.
	 */
	private static Logger logger = null;
	private ProductLibRepository libRepository;
	/**
	 * Readers and writers chained over System.in and System.out by start; send needs bw to be set
	 * first.
	 */
	private InputStream			is;
	private InputStreamReader	isr;
	private BufferedReader		br;
	private OutputStream		os;
	private OutputStreamWriter 	osr;
	private BufferedWriter		bw;	
	
	private String separator = System.getProperty("file.separator");
	private String appPath;
	
	private String loggingFile;
	private String loggingPath;
	/**
	 * Selects DEBUG over INFO level and adds a console appender to the logging configuration.
	 */
	private boolean DEBUG_MODE = false;
	/**
	 * While empty, evalue refuses with an error reply; only the two-argument constructor sets it.
	 */
	private String TestingProductCode = "";

	
	public RpvmRunProcess() {
		
		// Base name of the log file; the directory is filled in later by createLoggerConfigure.
		this.loggingFile = "rpvmds-evaluater";
		this.loggingPath = "";
	}
	public RpvmRunProcess(boolean bDebug) {
		this.loggingFile = "rpvmds-evaluater";
		this.loggingPath = "";
		this.DEBUG_MODE = bDebug;
	}
	public RpvmRunProcess(String productCd, boolean bDebug) {
		this.DEBUG_MODE = false;
		this.loggingFile = "rpvmds-evaluater";
		this.loggingPath = "";
		this.TestingProductCode = productCd;
		this.DEBUG_MODE = bDebug;
	}
	public static void main(String[] args) throws Exception {
		String logLevel = "";
		// Only a single argument is read: debug in any letter case turns on DEBUG mode, and
		// anything else or no argument gives INFO.
		if(args.length == 1) logLevel = args[0].toUpperCase();

		RpvmRunProcess runProcess = new RpvmRunProcess(logLevel.equals("DEBUG"));
		runProcess.start();
	}

	public void start() {
		Thread chk = null;
		Thread t = null;
	    try {
	    	appPath = System.getenv("RPVMDS_HOME");
			// RPVMDS_HOME wins; without it the working directory becomes the base for conf, mod
			// and logs.
			if(appPath == null) appPath = System.getProperty("user.dir");			
			// Logging is set up before the repository is built so that its load messages reach the
			// new file appender.
			this.createLoggerConfigure();
			logger = LogManager.getLogger(RpvmRunProcess.class);
			libRepository = new ProductLibRepository(appPath);	        	
			is = System.in;
			isr = new InputStreamReader(is);
			br = new BufferedReader(isr);
			os = System.out;
			osr = new OutputStreamWriter(os);
			bw = new BufferedWriter(osr);
			
			ProcessAnal processAnal = new ProcessAnal(this);
			t = new Thread(processAnal);
			t.start();
			
			logger.debug("[{}]ProcessAnal Thread start...", processAnal.pid);

			chk = new Thread(new ProcessChecker(processAnal), "ProcessChecker");
			chk.start();
			
			// An empty line followed by ^___^ tells the parent the child is ready, and it is
			// printed before any command is read.
			System.out.println("");
			System.out.println("^___^");
			logger.debug("[{}]* [통신개시]부모프로세스에 ^___^ 전송함...", processAnal.pid);
			
			while(true) {        	
				String line = br.readLine();
				
				// End of input means the parent has gone. Empty lines are ignored before the
				// liveness check, so otherwise the loop ends only after a non-empty line arrives
				// while the worker is dead.
				if(line == null) break;
				if(line.length() == 0) continue;
				if(!t.isAlive()) break;
				
				if(line.equals("isAlive")) {
					// Answered directly on this reading thread, not by the worker.
					send("[A]true");
					logger.debug("[{}]'isAlive' message send to RPVMds : [A]true - Status[{}]", processAnal.pid, (t.isAlive() ? "running" : "waiting"));
					continue;
				}
				if(line.equals("getPID")) {
					processAnal.setPID();
					logger.debug("[{}]set process id", processAnal.pid);
					continue;
				}
				// 종료 또는 종료알림
				if(line.startsWith("quit") || line.startsWith("exit") || line.equals("***exit")) {
					processAnal.exit();
					System.exit(0);
				// 프로세스의 생존을 point 체크
				}else if(line.startsWith("checking")) {
					logger.debug("[{}]* Received unkown : {}", processAnal.pid, line);
				// 분석데이터
				}else {
					logger.debug("[{}]* Received data to be analyzed : {}", processAnal.pid, line);
					// Any other non-empty line, including unknown words, is treated as data for
					// the worker.
					processAnal.setInputData(line);
				}
				
			}

        }catch (Exception e) {
        	e.printStackTrace();
        }finally {
			// Reached on end of input, on a dead worker or on an exception; both threads are
			// interrupted whatever the cause.
			if(t != null) t.interrupt();
			if(chk != null) chk.interrupt();
			t = null;
			chk = null;
        }
    }
	
	/**
	 * Synchronized so that calls from different threads cannot interleave partial lines, and null
	 * messages are dropped.
	 */
	public synchronized void send(String msg) throws IOException {
		if(msg != null) {
			// Windows gets an explicit CRLF; elsewhere newLine writes the platform line separator.
			if (Platform.isWindows()) {
				bw.write(msg + "\r\n");
			} else {
				bw.write(msg);
				bw.newLine();	
			}
			// Flushing each message lets the parent read each reply at once instead of waiting for
			// the buffer to fill.
			bw.flush();
		}
	}

	private void createLoggerConfigure() {
		// For appPath /opt/rpvm this gives /opt/rpvm/logs/ with a trailing separator.
		loggingPath = appPath + separator + "logs" + separator;		
		LoggerContext context = (LoggerContext) LogManager.getContext(false);	    
	    final Configuration config = context.getConfiguration();
		
		// In debug mode the root logger keeps its existing appenders and a console appender is
		// registered with the configuration; otherwise every root appender is removed, so output
		// goes only to the rolling file.
		if(this.DEBUG_MODE) {
			Appender consoleAppender = addConsoleAppender(config);
			config.addAppender(consoleAppender);
		}else {
			LoggerConfig rootLoggerConfig = config.getLoggerConfig("");
			rootLoggerConfig.getAppenders().forEach((name, appender) -> rootLoggerConfig.removeAppender(name));
		}
		
		Appender rollingFileAppender = addRollingFileAppender(config);
	    config.addAppender(rollingFileAppender);

	    final LoggerConfig rootLoggerConfig = config.getLoggerConfig("");
	    rootLoggerConfig.setLevel(this.DEBUG_MODE ? Level.DEBUG : Level.INFO);
	    
	    // The file appender's level matches the root level, DEBUG or INFO, and updateLoggers
	    // applies the change to loggers that already exist.
	    rootLoggerConfig.addAppender(rollingFileAppender, this.DEBUG_MODE ? Level.DEBUG : Level.INFO, null);
	    context.updateLoggers();	    
	}
	
	private Appender addConsoleAppender(final Configuration config) {	    
	    final PatternLayout layout = PatternLayout.newBuilder()
	            .withPattern("[%d{HH:mm:ss}] %-5level %logger{36} - %msg%n")
	            .withConfiguration(config).build();
	    
	    final Appender consoleAppender = ConsoleAppender.newBuilder()
	            .setName("Console")
	            .setTarget(ConsoleAppender.Target.SYSTEM_OUT)
	            .setLayout(layout)
	            .setConfiguration(config)
	            .build();

	    // Appenders built in code must be started before they accept events.
	    consoleAppender.start();	    
	    return consoleAppender;
	}	
	
	private Appender addRollingFileAppender(final Configuration config) {
		 final PatternLayout layout = PatternLayout.newBuilder()
		         .withPattern("[%d{yyyy-MM-dd HH:mm:ss}] %-5level %logger{36} - %msg%n")
		         .withConfiguration(config).build();		    

		// The active file rolls over once it passes 100MB, and at most 5 indexed archives (the %i
		// counter) are kept per time stamp, compressed because the pattern ends in .gz.
		final SizeBasedTriggeringPolicy policy = SizeBasedTriggeringPolicy.createPolicy("100MB");
		final DefaultRolloverStrategy strategy = DefaultRolloverStrategy.newBuilder()
				.withMax("5")
				.withConfig(config)
				.build();
		
		final Appender rollingFileAppender = RollingFileAppender.newBuilder()
				.setConfiguration(config)
		         .setName("RollingFile")
		         .setLayout(layout)
		         .withFileName(this.loggingPath + separator + this.loggingFile + ".log")
		         .withFilePattern(this.loggingPath + separator + this.loggingFile + "-%d{yyyy-MM-dd-HH-mm}-%i.log.gz")
		         .withPolicy(policy)
		         .withStrategy(strategy)
		         .build();

		rollingFileAppender.start();	    
		return rollingFileAppender;
	}	
	
	
	
	/**
	 * Each call re-reads the base path, reconfigures logging and reloads only
	 * TestingProductCode.json, then splits the input as code@first@second. For example,
	 * CST_REL@1200,1200,1000,1,1366.6@1 gives code CST_REL and the arguments
	 * 1200,1200,1000,1,1366.6 and 1. Errors come back as strings starting with [^E^]FALSE@000@
	 * rather than as exceptions.
	 */
	public synchronized String evalue(String inputData) {
		appPath = System.getenv("RPVMDS_HOME");
		if(appPath == null) appPath = System.getProperty("user.dir");
		
		this.createLoggerConfigure();
		logger = LogManager.getLogger(RpvmRunProcess.class);
		
		if(TestingProductCode.length() > 0) {
			libRepository = new ProductLibRepository(appPath, TestingProductCode);
			
			// evalue processing
			if(inputData == null || inputData.length() < 3) {
				return "[^E^]FALSE@000@input data argument fail";
			}else if(inputData.indexOf("@") >= 0) {
				String[] params = inputData.split("@");
				// Two fields, such as CST@1, give this error with the first field appended; fields
				// beyond the third are ignored.
				if(params.length < 3) return "[^E^]FALSE@000@input data argument fail-" + params[0]; 
				
				// The code looked up comes from the input, not from TestingProductCode, so it
				// resolves only if the loaded file declares that code.
				Product product = this.getLibRepository().getProduct(params[0]);
				String result = new ProductEvaluate(product, "evalue-testing").runProductEvaluate(params[1], params[2]);
				logger.debug("evalue-testing return : {}", result);
				return result;
			}			

		}else {
			return "[^E^]FALSE@000@Testing Product Code empty.";
		}

		// Input of three or more characters that contains no @ ends here.
		return "[^E^]FALSE@000@input data argument fail";
	}
}
