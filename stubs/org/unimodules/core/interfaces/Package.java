// Stand-in: a unimodules package (none is linked in this build).
package org.unimodules.core.interfaces;

public interface Package {
}
