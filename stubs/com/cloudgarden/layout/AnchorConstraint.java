/*
 * Stand-in for Jigloo's com.cloudgarden.layout.AnchorConstraint, which no package registry serves.
 * Only what SimOLA calls: the eight-value constructor and the anchor types.
 * Each side is ANCHOR_NONE (follows the component's preferred size), ANCHOR_REL (position in
 * thousandths of the parent's width or height) or ANCHOR_ABS (pixels from that side of the parent).
 */
package com.cloudgarden.layout;

public class AnchorConstraint {
	public static final int ANCHOR_NONE = 0;
	public static final int ANCHOR_REL = 1;
	public static final int ANCHOR_ABS = 2;

	final int top, right, bottom, left;
	final int topType, rightType, bottomType, leftType;

	public AnchorConstraint(int top, int right, int bottom, int left, int topType, int rightType, int bottomType, int leftType) {
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.left = left;
		this.topType = topType;
		this.rightType = rightType;
		this.bottomType = bottomType;
		this.leftType = leftType;
	}
}
