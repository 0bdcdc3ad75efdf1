/** Stand-in for blaze3d's {@code Uniform}: the plain shader keeps no uniforms. */
package com.mojang.blaze3d.shaders;

public class Uniform {
	public void set(float x, float y, float z) {}
}
