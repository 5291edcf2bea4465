       01 CUST-REC.
          05 CUST-ID        PIC 9(5).
          05 CUST-NAME      PIC X(10).
          05 BALANCE        PIC S9(5)V99 COMP-3.
