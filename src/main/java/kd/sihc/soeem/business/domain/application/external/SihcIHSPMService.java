/*
 * Declares an empty public class with no fields or methods.
 */
package kd.sihc.soeem.business.domain.application.external;

public class SihcIHSPMService {
}
