/*
 * Single callback that DataLoaderTask invokes to do its loading work.
 */
package org.lanravex.executors;

public interface ILoadData {

    void loadData();
}
