package com.welmelix.app.ui

/**
 * Implemented by a fragment hosted in [BrowseActivity] so that Back is offered to it first;
 * [back] returns true when the fragment handled it, otherwise the activity finishes.
 */
interface BackHandler { fun back(): Boolean }
