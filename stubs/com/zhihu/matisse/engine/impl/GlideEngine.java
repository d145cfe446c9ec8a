// Stand-in for the Matisse picker library (com.zhihu.matisse), which no registry here serves.
// It has nothing to draw: the platform's picker shows its own thumbnails.
package com.zhihu.matisse.engine.impl;

/**
 * Implements no ImageEngine, unlike Matisse's.
 */
public class GlideEngine {
}
