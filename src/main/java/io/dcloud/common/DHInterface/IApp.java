package io.dcloud.common.DHInterface;

/** A web app that the runtime runs; the runtime hands it to its plug-ins. */
public interface IApp {
}
