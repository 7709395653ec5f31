#!/bin/sh
# The browser of the tests (sensible-browser runs $BROWSER, see the pom): it keeps each address it
# is given in target/test-home/opened.txt, the tests' home, instead of opening it.
echo "$@" >> target/test-home/opened.txt
