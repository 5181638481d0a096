/*
 * Ordered onboarding steps; revalidate compares ordinals, so declaration order matters.
 */
package com.nx.android.domain

enum class ObStep { WELCOME, ENV, KEYS, DONE }
