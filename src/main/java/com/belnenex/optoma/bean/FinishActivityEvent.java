/*
 * Carries no data; its type alone is the message.
 */
package com.belnenex.optoma.bean;

public class FinishActivityEvent {
}
