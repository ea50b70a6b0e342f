/*
 * Provides an empty activity on top of BaseActivity.
 */
package com.quanedex.notepat.ui.activities;

import base.BaseActivity;

public class PremiumActivity extends BaseActivity {}
