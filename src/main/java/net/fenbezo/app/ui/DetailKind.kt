/*
 * Names the three kinds of work detail: own, favorite and public.
 */
package net.fenbezo.app.ui

enum class DetailKind { OWN, FAVORITE, PUBLIC }
