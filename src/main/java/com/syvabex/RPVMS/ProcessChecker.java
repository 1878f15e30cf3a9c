/*
 * Polls a ProcessAnal every 30 seconds and stops on interruption, when its input holds "***exit",
 * or after the fourth failed status check.
 */
package com.syvabex.RPVMS;

public class ProcessChecker implements Runnable {
	
	private ProcessAnal processAnal;
	
	boolean isRunning;
	
	int failCount;
	
	public ProcessChecker(ProcessAnal p)
	{
		this.processAnal = p;
		
		this.isRunning = true;
		
		this.failCount = 0;
	}
	
	
	@Override
	public void run() {
		while(isRunning){
			
			try {
				Thread.sleep(30*1000);  //30초마다 체크
			} catch (InterruptedException e) {
				break;
			}

			if((processAnal.getInputData() != null) && (processAnal.getInputData().equals("***exit")))
			{
				break;
			}
			
			if(!processAnal.checkingStatus())
			{
				failCount++;
			
				// Failures are counted in total, not in a row, so the fourth failed check ends the
				// loop.
				if(failCount > 3)
					break;
			}			
			
			if (Thread.interrupted()) {
	            break;
	        }			
		}

		
	}
}
