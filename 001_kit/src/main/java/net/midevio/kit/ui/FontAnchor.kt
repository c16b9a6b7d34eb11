package net.midevio.kit.ui

private object FontAnchor
