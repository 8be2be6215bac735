/**
 * Root element for which the processor reports a "Bad is not allowed" error.
 */
class Bad {}
