package app.dispatch

import kotlinx.coroutines.Delay
import kotlinx.coroutines.MainCoroutineDispatcher

/**
 * Joins MainCoroutineDispatcher and Delay into one base type for HandlerDispatcher.
 */
abstract class MainDispatcherBase : MainCoroutineDispatcher(), Delay
