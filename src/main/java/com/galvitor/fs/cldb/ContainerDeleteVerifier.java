/*
 * Declares a check of whether a container's copies may be deleted.
 */
package com.galvitor.fs.cldb;

interface ContainerDeleteVerifier {
    boolean canDeleteContainerCopies(MutableContainerInfo cinfo);
}
