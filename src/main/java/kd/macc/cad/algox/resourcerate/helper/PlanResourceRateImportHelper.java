/*
 * Declares a helper class with no fields or methods.
 */
package kd.macc.cad.algox.resourcerate.helper;

public class PlanResourceRateImportHelper {
}
