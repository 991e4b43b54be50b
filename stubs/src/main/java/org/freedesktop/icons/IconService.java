// Stand-in for the freedesktop icon service type; the client never uses one.
package org.freedesktop.icons;

public interface IconService {
}
