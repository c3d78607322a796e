// Stand-in for the app-store review prompt library that HomeFragment calls: there is no store
// here, so it prompts nothing.
package com.kakyiretechnologies.appreview

import androidx.fragment.app.Fragment

fun Fragment.reviewApp() {
}
