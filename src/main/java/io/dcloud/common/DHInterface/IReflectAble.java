package io.dcloud.common.DHInterface;

/**
 * Marks a class whose members are reached by name, so they must keep their names.
 */
public interface IReflectAble {
}
