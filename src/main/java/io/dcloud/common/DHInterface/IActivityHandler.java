package io.dcloud.common.DHInterface;

/** Implemented by the runtime's activity, which runs the web apps. */
public interface IActivityHandler {
}
