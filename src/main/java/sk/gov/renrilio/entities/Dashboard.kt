/*
 * Holds a list of Employee records and a separately stored integer count.
 */
package sk.gov.renrilio.entities

import java.util.ArrayList

class Dashboard(var employee: ArrayList<Employee>, var count: Int)
