/*
 * Robolectric shadow for ZoomButtonsController. It runs the default shadow constructor, then sets
 * the real controller's mControls field to a new ZoomControls built on the owner view's context,
 * so code reading that field gets an object.
 */
package com.lorrito.ecg;

import android.view.View;
import android.widget.ZoomButtonsController;
import android.widget.ZoomControls;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowZoomButtonsController;
import org.robolectric.util.ReflectionHelpers;

/** The host's part: Robolectric's controller leaves the zoom controls that osmdroid's MapView enables null. */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtons extends ShadowZoomButtonsController {
	@RealObject
	private ZoomButtonsController m_real;

	@Implementation
	@Override
	protected void __constructor__(View ownerView) {
		super.__constructor__(ownerView);
		ReflectionHelpers.setField(m_real, "mControls", new ZoomControls(ownerView.getContext()));
	}
}
