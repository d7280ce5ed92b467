/*
 * Stand-in for Jigloo's com.cloudgarden.layout.AnchorLayout, which no package registry serves.
 * A small working layout manager: each component is placed by its AnchorConstraint; a side that
 * is not anchored follows the component's preferred size.
 */
package com.cloudgarden.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

public class AnchorLayout implements LayoutManager2 {
	private final Map<Component, AnchorConstraint> constraints = new HashMap<Component, AnchorConstraint>();

	public void addLayoutComponent(Component comp, Object constraint) {
		if (constraint instanceof AnchorConstraint)
			constraints.put(comp, (AnchorConstraint) constraint);
	}

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
		constraints.remove(comp);
	}

	public Dimension preferredLayoutSize(Container parent) {
		Insets insets = parent.getInsets();
		int width = 0, height = 0;
		for (Component c : parent.getComponents()) {
			Dimension d = c.getPreferredSize();
			width = Math.max(width, d.width);
			height += d.height;
		}
		return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	public void invalidateLayout(Container target) {
	}

	public void layoutContainer(Container parent) {
		Insets insets = parent.getInsets();
		int width = parent.getWidth() - insets.left - insets.right;
		int height = parent.getHeight() - insets.top - insets.bottom;
		for (Component c : parent.getComponents()) {
			AnchorConstraint ac = constraints.get(c);
			Dimension d = c.getPreferredSize();
			if (ac == null) {
				c.setBounds(insets.left, insets.top, d.width, d.height);
				continue;
			}
			int[] x = place(ac.left, ac.leftType, ac.right, ac.rightType, width, d.width);
			int[] y = place(ac.top, ac.topType, ac.bottom, ac.bottomType, height, d.height);
			c.setBounds(insets.left + x[0], insets.top + y[0], x[1], y[1]);
		}
	}

	// Start and length along one axis of the given size, from the near and the far side's anchors
	private static int[] place(int near, int nearType, int far, int farType, int size, int preferred) {
		Integer start = null, end = null;
		if (nearType == AnchorConstraint.ANCHOR_REL)
			start = size * near / 1000;
		else if (nearType == AnchorConstraint.ANCHOR_ABS)
			start = near;
		if (farType == AnchorConstraint.ANCHOR_REL)
			end = size * far / 1000;
		else if (farType == AnchorConstraint.ANCHOR_ABS)
			end = size - far;
		if (start != null && end != null)
			return new int[] { start, Math.max(0, end - start) };
		if (start != null)
			return new int[] { start, preferred };
		if (end != null)
			return new int[] { end - preferred, preferred };
		return new int[] { 0, preferred };
	}
}
