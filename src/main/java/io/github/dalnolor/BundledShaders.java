/*
 * Declares an empty final class whose private constructor prevents any instance from being
 * created.
 */
package io.github.dalnolor;

final class BundledShaders {
    private BundledShaders() {}
}
