Game over.
