The guardian is beaten. The road is open.
