/*
 * Gives the activities in this package a shared base type that carries the ReactiveContract
 * interface.
 */
package com.quanedex.notepat.ui.activities;

import reactive.ReactiveContract;

abstract class BaseActivityContract implements ReactiveContract {
}
