/*
 * Technology versions an unlock can target; UnlockingParams defaults to V1.
 */
package model;

public enum TechnologyVersion {
    V1,
    V2
}
