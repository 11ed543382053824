/*
 * Stand-in for MaterialScrollBar's INameableAdapter (com.turingtechnologies.materialscrollbar,
 * obfuscated there as d), which no Maven repository serves: an adapter that names the letter
 * shown beside the fast-scroll bar for a list position. Only the member the app implements.
 */
package com.turingtechnologies.materialscrollbar;

public interface d {

    Character a(int position);
}
