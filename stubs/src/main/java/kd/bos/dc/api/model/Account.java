/*
 * Stand-in for the host platform's Account: the data center a sign-in comes through (the project only passes it on).
 */
package kd.bos.dc.api.model;

public class Account {
}
