package com.torrenex.agent.io;

/**
 * A request for one JVMTI sampling run: its duration in seconds, what is recorded (CPU, threads)
 * and whether it is a full recording of all threads, the agent's own classes filtered out, rather
 * than one limited by the sampling options.
 */
public class ProfileSampler {
	public static final int OPTION_CPU = 1;
	public static final int OPTION_THREADS = 2;
	public static final int FLAG_FULL_RECORDING = 1;

	private final int duration;
	private final boolean fullRecording;
	private boolean cpuEnabled;
	private boolean threadsEnabled;

	public ProfileSampler(int duration, boolean fullRecording) {
		this.duration = duration;
		this.fullRecording = fullRecording;
	}

	public int getDuration() {
		return duration;
	}

	public boolean isFullRecording() {
		return fullRecording;
	}

	public void setCpuEnabled(boolean cpuEnabled) {
		this.cpuEnabled = cpuEnabled;
	}

	public void setThreadsEnabled(boolean threadsEnabled) {
		this.threadsEnabled = threadsEnabled;
	}

	/**
	 * What the native sampler records: OPTION_CPU and OPTION_THREADS.
	 */
	public int getOptions() {
		return (cpuEnabled ? OPTION_CPU : 0) | (threadsEnabled ? OPTION_THREADS : 0);
	}

	public int getFlags() {
		return fullRecording ? FLAG_FULL_RECORDING : 0;
	}
}
