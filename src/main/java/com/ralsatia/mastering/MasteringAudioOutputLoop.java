package com.ralsatia.mastering;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Renders blocks with nativeProcess and writes them to a streaming 44.1 kHz, 16-bit stereo
 * AudioTrack. It polls every 10 ms while processing is off.
 */
class MasteringAudioOutputLoop extends Thread
{

    private int m_mixingBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
	private AudioTrack m_AudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, m_mixingBufferSize, AudioTrack.MODE_STREAM);
	private byte[] m_audioData;
	private volatile boolean m_bSleeping;
	public volatile boolean m_bRun;
	public volatile boolean m_bProcess;
	private int m_nProcessBufferSize;

	public MasteringAudioOutputLoop()
	{
		this.m_bSleeping = false;
		// Set before the thread starts, so that a StopPlayback that comes before run() is kept.
		this.m_bRun = true;
		this.m_bProcess = false;
	}
	
	@Override public void run()
	{
		m_bSleeping = false;

		if(m_AudioTrack == null)
			return;
		
		m_AudioTrack.play();

		while(m_bRun)
		{
			// Render and write a block while processing, otherwise idle
			if(m_bProcess)
			{
				nativeProcess(m_audioData);
				m_AudioTrack.write(m_audioData, 0, m_nProcessBufferSize);
			}
			
			else
			{
				m_bSleeping = true;
				
				try
				{
					sleep(10);
				}
				
				catch (Exception e)
				{
				}
			}
		}
		
		m_AudioTrack.stop();
		m_AudioTrack.release();
	}
		
	public void SetNumProcessSamples(int nSamples)
	{		
		// A live loop keeps its paused or playing state; a new one starts processing.
		boolean bProcess = true;
		if(isAlive())
		{
			bProcess = m_bProcess;
			m_bSleeping = false;
			m_bProcess = false;
		
			// This spins until run() reports it is idle, so that no nativeProcess call is still
			// using m_audioData when the buffer is replaced.
			while(m_bSleeping == false)
				;
		}
		
		// Kind of hacky to sync the native side with the size of the Java buffer.
		m_nProcessBufferSize = Math.min(nSamples * 4, m_mixingBufferSize); // times 4 because 2 channels, 16 bit
		m_audioData = new byte[m_nProcessBufferSize];

		// The native side is given the size in frames, so that each nativeProcess call fills
		// exactly this buffer.
		MasteringAudioOutputManager.SetProcessBufferSize(m_nProcessBufferSize / 4);

		m_bProcess = bProcess;
	}

	private native static void nativeProcess(byte p_AudioBuffer[]);
}
