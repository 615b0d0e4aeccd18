/*
 * Declares a Fragment subclass that adds no members, so it inherits all Fragment behavior
 * unchanged.
 */
package com.synolix.radios.fragments;

import androidx.fragment.app.Fragment;

public class MainFragment extends Fragment{

}
