// Stand-in for WorldEdit's com.sk89q.worldedit.Vector: an immutable 3D point.
package com.sk89q.worldedit;

/**
 * No equals or hashCode here, unlike WorldEdit's Vector, so equal points compare by identity.
 */
public class Vector
{
	private final double x, y, z;

	public Vector(double x, double y, double z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public double getX()
	{
		return x;
	}

	public double getY()
	{
		return y;
	}

	public double getZ()
	{
		return z;
	}

	public int getBlockX()
	{
		return (int) Math.round(x);
	}

	public int getBlockY()
	{
		return (int) Math.round(y);
	}

	public int getBlockZ()
	{
		return (int) Math.round(z);
	}

	public double distance(Vector other)
	{
		return Math.sqrt(Math.pow(other.x - x, 2) + Math.pow(other.y - y, 2) + Math.pow(other.z - z, 2));
	}

	public static Vector getMidpoint(Vector v1, Vector v2)
	{
		return new Vector((v1.x + v2.x) / 2, (v1.y + v2.y) / 2, (v1.z + v2.z) / 2);
	}
}
