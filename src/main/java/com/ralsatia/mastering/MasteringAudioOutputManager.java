/*
 * Picks one of two audio paths and keeps its state across the activity's lifecycle. With OpenSL
 * on, playback is driven by native SL calls; otherwise a MasteringAudioOutputLoop thread is
 * started on each BeginPlayback and ended by StopPlayback. m_bPlaybackStarted makes repeated begin
 * or stop calls do nothing. On the AudioTrack path, PausePlackback uses the loop, so BeginPlayback
 * must run first.
 */
package com.ralsatia.mastering;

import android.media.AudioFormat;
import android.media.AudioTrack;

class MasteringAudioOutputManager {
    /**
     * Frames per processing block on the AudioTrack path. It starts at 256, changes through
     * ChangeNumProcessSamples, and is applied when the next loop is created.
     */
    private int m_nAudioLatencySamples;
    private boolean m_bUseOpenSL;

    private MasteringAudioOutputLoop m_AudioOutputLoop;
    public static native void wantResample(boolean bResample);

    private boolean m_bPlaybackStarted;

    public MasteringAudioOutputManager() {
        m_bUseOpenSL = false;
        m_AudioOutputLoop = null;
        m_bPlaybackStarted = false;
        m_nAudioLatencySamples = 256;
        // getMinBufferSize returns bytes, and a stereo 16-bit frame takes 4 bytes. So dividing by
        // 4 gives the latency in frames; for example, 7104 bytes gives 1776.
        SetLatency((AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)) / 4);
    }

    public void BeginPlayback() {
        if(m_bPlaybackStarted == true)
            return;
        
        // Thread needs to be created here because the run method handles all audio, including pausing
        if(m_bUseOpenSL)
        {
            // The OpenSL path always uses 256-frame blocks, whatever latency was chosen.
            nativeSetProcessBufferSize(256);
            SetLatency(256);
            startSL();
        }

        else
        {
            SetLatency((AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)) / 4);
            // A Java thread cannot be started twice, so every begin creates a new loop. Its block
            // size is set before start(), so it starts by processing.
            m_AudioOutputLoop = new MasteringAudioOutputLoop();
            m_AudioOutputLoop.SetNumProcessSamples(m_nAudioLatencySamples);
            m_AudioOutputLoop.start();
        }

        m_bPlaybackStarted = true;
    }

    public boolean CanUseOpenSL()
    {
        return true;
    }

    public void PausePlackback(boolean bPause) {
        if(m_bUseOpenSL)
            setPlayStateSL(!bPause);

        else
        {
            m_AudioOutputLoop.m_bProcess = !bPause;
            // The thread runs at maximum priority while it renders and drops to normal priority
            // while paused.
            m_AudioOutputLoop.setPriority(bPause ? Thread.NORM_PRIORITY : Thread.MAX_PRIORITY);
        }
    }

    public void StopPlayback() {
        if(m_bPlaybackStarted == false)
            return;

        if(m_bUseOpenSL)
            shutdownSL();

        else
            m_AudioOutputLoop.m_bRun = false;

        m_bPlaybackStarted = false;
    }

    public void UseOpenSL(boolean bUseOpenSL)
    {
        if(!CanUseOpenSL())
            return;

        // A change made during playback restarts output on the new engine and unpauses it. When
        // playback has not started, only the flag changes, and it takes effect at the next
        // BeginPlayback.
        if(m_bUseOpenSL != bUseOpenSL &&
           m_bPlaybackStarted)
        {
            StopPlayback();
            m_bUseOpenSL = bUseOpenSL;
            BeginPlayback();
            PausePlackback(false); //yes, false (unpaused)
        }

        m_bUseOpenSL = bUseOpenSL;
    }

    public void ChangeNumProcessSamples(int nBufferQuality) {
        if(m_bUseOpenSL)
        {
            m_nAudioLatencySamples = 256;

            // Qualities 0 to 3 select 4, 8, 16 or 32 buffers, and any other value keeps 6.
            int nBufferCount = 6;
            switch(nBufferQuality)
            {
                case 0:nBufferCount=4;break;
                case 1:nBufferCount=8;break;
                case 2:nBufferCount=16;break;
                case 3:nBufferCount=32;break;
            }

            setNumBuffersSL(nBufferCount);
        }

        else
        {
            // Qualities 0 to 3 select 64, 256, 1024 or 4096 frames, and any other value leaves the
            // current size unchanged.
            switch(nBufferQuality) {
                case 0:
                    m_nAudioLatencySamples = 64;
                    break;
                case 1:
                    m_nAudioLatencySamples = 256;
                    break;
                case 2:
                    m_nAudioLatencySamples = 1024;
                    break;
                case 3:
                    m_nAudioLatencySamples = 4096;
                    break;
            }

            // Before the first BeginPlayback there is no loop yet, so the new size is only stored
            // and used when the loop is created.
            if (m_AudioOutputLoop != null)
                m_AudioOutputLoop.SetNumProcessSamples(m_nAudioLatencySamples);
        }
    }

    public static void SetProcessBufferSize(int nProcessBufferSize) {
        nativeSetProcessBufferSize(nProcessBufferSize);
    }

    public static void SetLatency(int nLatency) {
        nativeSetLatency(nLatency);
    }
    private native static void setPlayStateSL(boolean bPlay);
    private native static void startSL();
    private native static void shutdownSL();
    private native static void setNumBuffersSL(int nNumBuffers);
    private native static void nativeSetProcessBufferSize(int nProcessBufferSize);
    private native static void nativeSetLatency(int nSamples);
}
