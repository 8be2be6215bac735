/**
 * Root type that the processor turns into FooGenerated and META-INF/Foo.txt.
 */
class Foo {}
