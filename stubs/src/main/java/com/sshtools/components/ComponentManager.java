// Stand-in for the server library's component registry; it holds nothing.
package com.sshtools.components;

public class ComponentManager<T> {
}
