/*
 * Declares the hook that other code uses to run work whenever the launcher resumes.
 */
package com.hg.coreframework;

/**
 * Run by MainActivity on each resume, once registered through Platform.registerOnResumeCallback.
 */
public interface IResumeCallback
{
    void handle();
}
