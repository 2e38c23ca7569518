/*
 * Holds one pin's settings as plain public fields: its number, digital or analog input kind,
 * continuous or pulse signal kind, input and output flags, two string values, and whether it has
 * been configured.
 */
package ioio;

public class beIOIOPin 
{
		public enum enumSignalType
		{
			CONTINUOS(1),
			PULSE(2);
			
			public int signal=1;
			
			private enumSignalType(int signal)
			{
				this.signal = signal;
			}
		}	
		
		public enum enumInputType
		{
			DIGITAL(1),
			ANALOG(2);
			
			public int signal=1;
			
			private enumInputType(int signal)
			{
				this.signal = signal;
			}
		}	
		
		public int PinNumber;
		public enumInputType InputType = enumInputType.DIGITAL;
		public enumSignalType SignalType = enumSignalType.CONTINUOS;
		public Boolean IsInput = false, IsOutput = false;
		
		public String AppValue="", InputValue="";
		
		public boolean Configured = false;
}
