/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.api.transformer;

/**
 * A transformer the host may pick on its own; among several that fit, the highest weighting wins.
 */
public interface DiscoverableTransformer {

    int getPriorityWeighting();

    void setPriorityWeighting(int weighting);
}
