/*
 * Carries no data; its type alone selects WageringSubscriber's cancel handler.
 */
package com.obvitra.wagering.events

class CancelFragment
