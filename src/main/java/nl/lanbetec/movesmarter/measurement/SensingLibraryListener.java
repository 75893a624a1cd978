/*
 * A callback interface for the results of background SDK requests. Each result carries the id of
 * the request it answers.
 */
package nl.lanbetec.movesmarter.measurement;

import nl.lanbetec.movesmarter.measurement.domain.PeriodStatistic;

/**
 * Receives the results of requests the SDK runs in the background.
 */
public interface SensingLibraryListener {

	/**
	 * @param statistics
	 *            the statistics, empty when the request failed
	 */
	void periodStatisticsLoaded(long requestId, PeriodStatistic[] statistics);

	/**
	 * The message accompanies the result; when failed is set it says why.
	 */
	void awardsSpent(long requestId, boolean failed, String message);
}
